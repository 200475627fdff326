package com.pelnenix.bearing.client.model;

/**
 * A delegate told of a long job's outcome (MapInflateManager keeps one while a map loads).
 */
public interface ISuccessFailure {
}
