/*
 * Entry point to the database: invoke wraps a SqlDriver in a ZalleVikDb whose zalleVikQueries run
 * the statements, while its Transacter methods group them into transactions and schema describes
 * the tables.
 */
package com.zallevik.nativeapp.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.zallevik.nativeapp.db.composeApp.newInstance
import com.zallevik.nativeapp.db.composeApp.schema

public interface ZalleVikDb : Transacter {
  public val zalleVikQueries: ZalleVikQueries

  public companion object {
    public val schema: SqlSchema<QueryResult.Value<Unit>>
      get() = ZalleVikDb::class.schema

    public operator fun invoke(driver: SqlDriver): ZalleVikDb = ZalleVikDb::class.newInstance(driver)
  }
}
