/*
 * Adds no members to PMMLBase, so implementing it marks a model as exportable.
 */
package com.dorvilix.miner;

public interface PMMLExportable extends PMMLBase{
}
