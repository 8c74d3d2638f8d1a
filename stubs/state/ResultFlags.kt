// Stand-in for the state flags of a pending call's job.
package state

class ResultFlags {
    @JvmField var finished = false
    @JvmField var canceled = false
}
