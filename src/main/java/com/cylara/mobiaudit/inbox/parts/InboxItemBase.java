package com.cylara.mobiaudit.inbox.parts;

/**
 * Base of the inbox row types.
 */
public abstract class InboxItemBase {
}
