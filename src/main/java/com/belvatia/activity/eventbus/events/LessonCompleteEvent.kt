package com.belvatia.activity.eventbus.events

/** All lessons of a listen-text content were heard and the completion log was accepted. */
class LessonCompleteEvent
