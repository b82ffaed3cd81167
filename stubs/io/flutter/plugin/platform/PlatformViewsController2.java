// Stand-in for Flutter's Android embedding: the second platform-views controller, with a
// registry of its own.
package io.flutter.plugin.platform;

public class PlatformViewsController2 extends PlatformViewsController {
}
