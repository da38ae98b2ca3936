/*
 * Extension members on ZalleVikDb's class reference return the shared Schema object and construct
 * a ZalleVikDbImpl over a driver the caller supplies.
 */
package com.zallevik.nativeapp.db.composeApp

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.zallevik.nativeapp.db.ZalleVikDb

import kotlin.reflect.KClass

public val KClass<ZalleVikDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = ZalleVikDbImpl.Schema

public fun KClass<ZalleVikDb>.newInstance(driver: SqlDriver): ZalleVikDb = ZalleVikDbImpl(driver)
