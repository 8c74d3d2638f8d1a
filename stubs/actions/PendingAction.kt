// Stand-in for a queued action of a dispatcher: the work it runs when drained.
package actions

class PendingAction(@JvmField val action: Runnable)
