// Stand-in for a library's task interface (obfuscated as task.Task).
package task

interface Task {
    fun run()
}
