package com.cylara.mobiaudit.common;

/**
 * Marks the screens of the main activity whose content is drawn again when they are shown.
 */
public interface RefreshListener {
}
