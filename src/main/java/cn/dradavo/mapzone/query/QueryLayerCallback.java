package cn.dradavo.mapzone.query;

/**
 * Told by the query screens when the queryable layers change; QueryActivity's callback has no
 * members of its own.
 */
public interface QueryLayerCallback {
}
