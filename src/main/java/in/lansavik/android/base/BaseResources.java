/*
 * Declares an empty final class that holds no constants or methods.
 */
package in.lansavik.android.base;

public final class BaseResources {
}
