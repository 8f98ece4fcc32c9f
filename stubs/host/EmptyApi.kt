// Host-only stand-in for corda-djvm (not served), whose classes corda-node 4.10 loads at start-up; the node never
// runs the sandbox here. On the test classpath only, never in the CorDapp.
package net.corda.djvm.source

interface ApiSource : AutoCloseable

interface UserSource : AutoCloseable

object EmptyApi : ApiSource {
    override fun close() {}
}
