// Stand-in for the marker type that picks SwitchRunnable's map entry constructor.
package markers

class EntryMarker
