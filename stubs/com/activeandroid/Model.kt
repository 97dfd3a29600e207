// Stand-in for ActiveAndroid's Model base class (library not served; SQLite is not used here):
// a plain base class, since callers only extend it.
package com.activeandroid

/**
 * This class is empty here, unlike ActiveAndroid's Model, which provides save, delete and getId.
 */
abstract class Model
