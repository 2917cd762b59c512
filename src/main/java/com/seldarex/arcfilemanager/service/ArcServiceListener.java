/*
 * Empty listener type; ArcService keeps at most one registered instance.
 */
package com.seldarex.arcfilemanager.service;

public interface ArcServiceListener {
}
