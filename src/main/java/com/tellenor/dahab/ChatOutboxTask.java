/*
 * Holds one record in two shapes: an outgoing chat message whose name is a fresh random UUID and
 * whose params carry a kind string, or an event record copied from an EventParcel whose params
 * carry a Bundle. fromRequest and toRequest convert between the record and EventParcel, and
 * toRequest and the variant 1 toString cast params to Bundle.
 */
package com.tellenor.dahab;

import android.os.Bundle;

import java.util.UUID;

import measurement.EventParams;
import measurement.EventParcel;

public final class ChatOutboxTask {
    // 1 for event records built from an EventParcel, 0 for outgoing chat messages
    public final int variant;
    public String name;
    public String origin;
    public Object params;

    /**
     * Chat-message form: the random UUID name becomes the chat document id, and the timestamp is
     * the creation time in epoch milliseconds.
     */
    public ChatOutboxTask(String origin, String kind) {
      this.variant = 0;
      this.name = UUID.randomUUID().toString();
      this.timestamp = System.currentTimeMillis();
      this.origin = origin;
      this.params = kind;
    }

    public ChatOutboxTask() {
      this.variant = 1;
    }

    /**
     * Builds a variant 1 record from an EventParcel, turning its params into a Bundle and taking
     * its timeMillis as the timestamp.
     */
    public static ChatOutboxTask fromRequest(EventParcel request) {
      String destination = request.name;
      String action = request.origin;
      Bundle required = request.params.toBundle();
      long expiresAt = request.timeMillis;
      ChatOutboxTask dto = new ChatOutboxTask();
      dto.name = destination;
      dto.origin = action;
      dto.params = required;
      dto.timestamp = expiresAt;
      return dto;
    }

    /**
     * Returns a {@link EventParcel} populated with the data
     * in this DTO.
     */
    public EventParcel toRequest() {
      // Wraps a new Bundle built from params, so the returned parcel does not share the stored
      // Bundle.
      return new EventParcel(name, new EventParams(new Bundle((Bundle) params)), origin, timestamp);
    }

    public long timestamp;

    @Override
    public String toString() {
      // Only variant 1 has a field listing; chat records fall back to Object's default text.
      switch (variant) {
        case 1:
          return "origin=" + origin + ",name=" + name + ",params=" + (Bundle) params;
        default:
          return super.toString();
      }
    }
}
