/*
 * How a model answered the role-play probe: engaged, refused or deflected, or no usable reply.
 */
package com.zallevik.nativeapp

enum class RpProbeVerdict { Approved, Refused, Error }
