// Stand-in for a task's result value (name as the code uses it).
package results

class ResultValue(val value: Any?)
