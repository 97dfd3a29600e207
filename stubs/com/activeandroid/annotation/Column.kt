// Stand-in for ActiveAndroid's @Column annotation (library not served): marks a stored field.
package com.activeandroid.annotation

/**
 * Only name is kept here, while ActiveAndroid's Column also has attributes such as length, notNull
 * and unique.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Column(val name: String = "")
