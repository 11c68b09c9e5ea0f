/*
 * Holds either no path or one found FileSystemPath, with no other cases possible.
 */
package app.paths

import expo.modules.filesystem.FileSystemPath

sealed class PathState {
  object Empty : PathState()
  class Found(
    val path: FileSystemPath
  ) : PathState()
}
