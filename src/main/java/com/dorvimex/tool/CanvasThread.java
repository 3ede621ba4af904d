package com.dorvimex.tool;

/**
 * Placeholder for a drawing thread of the canvas; CanvasView only declares a field of this type.
 */
public class CanvasThread {
}
