/*
 * Subclass of a_2 that keeps an AdManager and overrides a() with an empty body.
 */
package app.media

class AdClosedListener(private val adManager: AdManager) : c.b.b.b.a.s.a_2() {
    override fun a() {}
}
