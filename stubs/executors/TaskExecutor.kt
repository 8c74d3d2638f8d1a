// Stand-in for the executor type of a worker's Holder.
package executors

interface TaskExecutor
