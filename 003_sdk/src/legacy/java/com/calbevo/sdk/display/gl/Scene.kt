/*
 * Keeps scene nodes in insertion order; updateAll passes the same time step to each one.
 */
package com.calbevo.sdk.display.gl

class Scene
{
    private val mutableNodes = mutableListOf<SceneNode>()
    val nodes: List<SceneNode> get() = mutableNodes

    fun add(node: SceneNode)
    {
        mutableNodes.add(node)
    }

    fun updateAll(deltaTime: Double)
    {
        // Calling add from inside a node's update changes this list mid-iteration and throws
        // ConcurrentModificationException.
        for (node in mutableNodes)
        {
            node.update(deltaTime)
        }
    }
}
