package com.sellemex.musik90;

/**
 * Queue of cache requests: only the type of a field in Audio201110.
 */
final class CacheQueue {
}
