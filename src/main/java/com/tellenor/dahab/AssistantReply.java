/*
 * A mutable data holder whose fields start empty, zero or false until they are assigned.
 */
package com.tellenor.dahab;

import java.util.ArrayList;

public final class AssistantReply {
    public String title = "";
    public double amount = 0d;
    public final ArrayList lines = new ArrayList();
    public boolean paid = false;
    public String note = "";
}
