package com.valterio.alanwalker.offline;

// Placeholder type: the screens only declare a field of it and clear it.
public class CacheMonitor {
}
