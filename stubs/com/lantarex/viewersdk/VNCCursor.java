/*
 * Stand-in for the viewer SDK's cursor shape; the stand-in viewer asks for no cursor updates,
 * so none is ever made.
 */
package com.lantarex.viewersdk;

public class VNCCursor {
}
