package com.pelvofen.atg.trail;

/**
 * Represents a trail writer to a GG Trail (file stream). It only
 * writes to the trail
 */
public interface TrailWriter extends TrailEventConsumer
{
}
