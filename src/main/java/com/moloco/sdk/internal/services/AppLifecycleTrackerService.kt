/*
 * An empty class that is constructed and passed along as a dependency.
 */
package com.moloco.sdk.internal.services

internal class AppLifecycleTrackerService
