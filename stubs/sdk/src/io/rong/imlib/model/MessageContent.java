/*
 * Stand-in for the Rong IM client library's message content base (not the real SDK).
 * A message body that can encode itself as JSON bytes; see io.rong.message for the kinds used.
 */
package io.rong.imlib.model;

public abstract class MessageContent {

    /** The content as UTF-8 JSON bytes. */
    public abstract byte[] encode();
}
