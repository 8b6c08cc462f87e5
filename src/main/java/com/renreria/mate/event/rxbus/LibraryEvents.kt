package com.renreria.mate.event.rxbus

/** An event held back until the library screen is active again (results of started screens). */
abstract class DelayedEvent

/** Shows the library narrowed to the notes with this tag. */
class TagSelectedEvent(val tag: String) : DelayedEvent()

class OpenGroupEvent(val groupId: String) : DelayedEvent()

class ShowAddGroupDialogEvent

class DisplayManualSyncDialogEvent
