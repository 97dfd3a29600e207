// Stand-in for the minified tutorial overlay library (g.n.a = Spotlight; g.n.a.k.b = a target with
// a title and a description, b_2 its builder), which is not served. Only the members the app calls.
package g.n.a.k

import android.app.Activity
import android.view.View
import g.n.a.j.a

class b(val point: View?, val shape: a?, val title: CharSequence?, val description: CharSequence?) {

    class b_2(private val activity: Activity) {
        private var point: View? = null
        private var shape: a? = null
        private var title: CharSequence? = null
        private var description: CharSequence? = null

        // the view to point at
        fun e(view: View): b_2 {
            point = view
            return this
        }

        // the shape around it
        fun f(shape: a): b_2 {
            this.shape = shape
            return this
        }

        fun k(title: CharSequence): b_2 {
            this.title = title
            return this
        }

        fun j(description: CharSequence): b_2 {
            this.description = description
            return this
        }

        // build
        fun g(): b {
            return b(point, shape, title, description)
        }
    }
}
