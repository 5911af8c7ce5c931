/*
 * Stand-in for the platform's com.amazon.framework.ceviche.EventProps, which cannot be had here.
 */
package com.amazon.framework.ceviche;

import java.util.LinkedHashMap;

/**
 * Properties of a tracked event.
 */
public class EventProps extends LinkedHashMap<String, Object> {
}
