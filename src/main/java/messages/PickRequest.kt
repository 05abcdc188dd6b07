package messages

/** A photo picker request; a null limit asks for the system maximum. */
class PickRequest(val limit: Long?)
