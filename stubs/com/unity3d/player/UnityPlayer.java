/*
 * Stand-in for Unity's player: a game engine, not rebuilt here. It prints each message that
 * would reach the game, one line each.
 */
package com.unity3d.player;

public class UnityPlayer {
	/**
	 * Only prints; Unity calls the named method on the named GameObject with the message.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}
