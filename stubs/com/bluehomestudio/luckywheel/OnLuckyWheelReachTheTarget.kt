// Stand-in for bluehomestudio LuckyWheel's target listener (library not served).
package com.bluehomestudio.luckywheel

fun interface OnLuckyWheelReachTheTarget {
    fun onReachTarget()
}
