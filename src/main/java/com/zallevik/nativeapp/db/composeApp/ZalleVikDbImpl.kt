/*
 * Builds the SQLite-backed database object. ZalleVikDbImpl passes its driver both to the
 * transaction base and to a ZalleVikQueries instance, so queries and transactions share one
 * driver. The nested Schema object reports version 1. On create, Schema issues five CREATE TABLE
 * statements and then three indexes, in that order because each index needs its table to exist.
 * Every table is keyed on a TEXT id, and the content tables store created_at and updated_at as
 * integers. Migration runs no statements.
 */
package com.zallevik.nativeapp.db.composeApp

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.zallevik.nativeapp.db.ZalleVikDb
import com.zallevik.nativeapp.db.ZalleVikQueries

import kotlin.reflect.KClass

/*
 * Extension members on ZalleVikDb's class reference return the shared Schema object and construct
 * a ZalleVikDbImpl over a driver the caller supplies.
 */
public val KClass<ZalleVikDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = ZalleVikDbImpl.Schema

public fun KClass<ZalleVikDb>.newInstance(driver: SqlDriver): ZalleVikDb = ZalleVikDbImpl(driver)

internal class ZalleVikDbImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), ZalleVikDb {
  /**
   * Built once per database instance from the same driver given to TransacterImpl, so query calls
   * take part in transactions opened through this object.
   */
  override val zalleVikQueries: ZalleVikQueries = ZalleVikQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Each statement passes a null statement identifier and zero bound parameters, and
      // trimMargin strips the leading pipe margins before the SQL reaches the driver.
      driver.execute(null, """
          |CREATE TABLE characters (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    tagline TEXT NOT NULL DEFAULT '',
          |    description TEXT NOT NULL DEFAULT '',
          |    personality TEXT NOT NULL DEFAULT '',
          |    scenario TEXT NOT NULL DEFAULT '',
          |    first_message TEXT NOT NULL DEFAULT '',
          |    example_dialogue TEXT NOT NULL DEFAULT '',
          |    tags TEXT NOT NULL DEFAULT '',
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER NOT NULL DEFAULT 0,
          |    avatar TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE chats (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    character_id TEXT NOT NULL,
          |    title TEXT NOT NULL DEFAULT '',
          |    memory TEXT NOT NULL DEFAULT '',
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE messages (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    chat_id TEXT NOT NULL,
          |    role TEXT NOT NULL,
          |    variants TEXT NOT NULL,
          |    active INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE peers (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    url TEXT NOT NULL,
          |    name TEXT NOT NULL DEFAULT '',
          |    last_sync INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE app_settings (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The composite index on chat_id then created_at lets a query filter one chat's messages and
      // read them in creation order straight from the index.
      driver.execute(null, "CREATE INDEX idx_messages_chat ON messages(chat_id, created_at)", 0)
      driver.execute(null, "CREATE INDEX idx_chats_updated ON chats(updated_at)", 0)
      driver.execute(null, "CREATE INDEX idx_characters_updated ON characters(updated_at)", 0)
      return QueryResult.Unit
    }

    // Executes nothing for any oldVersion and newVersion pair, ignores the callbacks, and returns
    // success.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
