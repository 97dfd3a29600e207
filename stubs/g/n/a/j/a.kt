// Stand-in for the minified tutorial overlay library (g.n.a = Spotlight; g.n.a.j.a = the circle
// shape), which is not served. Only the members the app calls.
package g.n.a.j

/**
 * A circle of the given radius (pixels) around the target.
 */
class a(val radius: Float)
