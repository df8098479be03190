// Stand-in for Unity's com.unity3d.player.UnityPlayer: the host program is not rebuilt here.
// It prints each message the plug-in sends to Unity and keeps them in order, so that the
// example and the tests can read what Unity got.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /** Each message as {gameObject, methodName, message}, oldest first. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Unity's own method delivers the message to the named game object in the engine; this stub
     * only prints the message and appends it to messages.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("Unity " + gameObject + "." + methodName + "(" + message + ")");
        messages.add(new String[] {gameObject, methodName, message});
    }
}
