// Stand-in for bluehomestudio LuckyWheel's WheelItem (library not served): one slot of the wheel.
package com.bluehomestudio.luckywheel

import android.graphics.Bitmap

class WheelItem(val color: Int, val bitmap: Bitmap?, val text: String)
