package com.branolia.kit

/** What sits on top of the face's baseline state. */
enum class Activity { IDLE, LISTENING, THINKING, SPEAKING, DELIGHTED, CONFUSED }
