/*
 * Stores characters, chats, messages, peers and key-value settings in SQLite through one
 * SqlDriver, offering typed read queries and write statements. Each read comes in two forms: a
 * generic one that hands every cursor row, column by column, to a caller's mapper, and a
 * no-argument one whose mapper builds a row type. Each write runs a bound statement and then calls
 * notifyQueries with the table it touched, so every live Query listening on that table runs again
 * and observers stay current. Deleting characters, chats and messages is soft: the row stays with
 * a nonzero deleted_at, and the filtered reads return only rows whose deleted_at is 0.
 */
package com.zallevik.nativeapp.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies transactions and notifyQueries; when a write runs inside a transaction,
 * the notifications wait until the transaction commits.
 */
public class ZalleVikQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns live characters only, most recently updated first. Columns are read by position, so
   * the SELECT column order and cursor indexes 0–12 must stay in step. Every column goes through
   * !!, so a NULL in any of them throws NullPointerException while mapping and never reaches the
   * mapper. The table array registers the query on characters, so any write that emits that table
   * runs it again.
   */
  public fun <T : Any> selectCharacters(mapper: (
    id: String,
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
    avatar: String,
  ) -> T): Query<T> = Query(-530803437, arrayOf("characters"), driver, "ZalleVik.sq",
      "selectCharacters",
      "SELECT characters.id, characters.name, characters.tagline, characters.description, characters.personality, characters.scenario, characters.first_message, characters.example_dialogue, characters.tags, characters.created_at, characters.updated_at, characters.deleted_at, characters.avatar FROM characters WHERE deleted_at = 0 ORDER BY updated_at DESC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!
    )
  }

  /**
   * Passes the thirteen columns to the Characters constructor in positional order; swapping two
   * String arguments here would still compile but would silently mix up fields.
   */
  public fun selectCharacters(): Query<Characters> = selectCharacters { id, name, tagline,
      description, personality, scenario, first_message, example_dialogue, tags, created_at,
      updated_at, deleted_at, avatar ->
    Characters(
      id,
      name,
      tagline,
      description,
      personality,
      scenario,
      first_message,
      example_dialogue,
      tags,
      created_at,
      updated_at,
      deleted_at,
      avatar
    )
  }

  /**
   * Unlike selectCharacters, this has no WHERE and no ORDER BY, so soft-deleted rows come back too
   * and the row order is whatever SQLite yields.
   */
  public fun <T : Any> selectAllCharacters(mapper: (
    id: String,
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
    avatar: String,
  ) -> T): Query<T> = Query(-794045534, arrayOf("characters"), driver, "ZalleVik.sq",
      "selectAllCharacters",
      "SELECT characters.id, characters.name, characters.tagline, characters.description, characters.personality, characters.scenario, characters.first_message, characters.example_dialogue, characters.tags, characters.created_at, characters.updated_at, characters.deleted_at, characters.avatar FROM characters"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!
    )
  }

  /**
   * Same mapping as the filtered overload, applied to every row, including rows with a nonzero
   * deleted_at.
   */
  public fun selectAllCharacters(): Query<Characters> = selectAllCharacters { id, name, tagline,
      description, personality, scenario, first_message, example_dialogue, tags, created_at,
      updated_at, deleted_at, avatar ->
    Characters(
      id,
      name,
      tagline,
      description,
      personality,
      scenario,
      first_message,
      example_dialogue,
      tags,
      created_at,
      updated_at,
      deleted_at,
      avatar
    )
  }

  /**
   * Matches on id alone and never looks at deleted_at, so a soft-deleted character is still found;
   * a caller that wants only live rows must test deleted_at itself. The bound id, the SQL and the
   * listener live in SelectCharacterByIdQuery.
   */
  public fun <T : Any> selectCharacterById(id: String, mapper: (
    id: String,
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
    avatar: String,
  ) -> T): Query<T> = SelectCharacterByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!
    )
  }

  /**
   * The first lambda parameter is named id_ because id is already this function's parameter and
   * would otherwise be shadowed.
   */
  public fun selectCharacterById(id: String): Query<Characters> = selectCharacterById(id) { id_,
      name, tagline, description, personality, scenario, first_message, example_dialogue, tags,
      created_at, updated_at, deleted_at, avatar ->
    Characters(
      id_,
      name,
      tagline,
      description,
      personality,
      scenario,
      first_message,
      example_dialogue,
      tags,
      created_at,
      updated_at,
      deleted_at,
      avatar
    )
  }

  /**
   * Joins each chat to its character and keeps a row only when both deleted_at values are 0, so
   * the chats of a soft-deleted character disappear even though the chats themselves were never
   * marked. The inner join also drops any chat whose character_id matches no character row.
   * Because it listens on both chats and characters, a write to either table runs it again; for
   * example, renaming a character refreshes character_name here. Ordering by c.updated_at DESC
   * puts the most recently touched chat first.
   */
  public fun <T : Any> selectChats(mapper: (
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
    character_name: String,
    character_tagline: String,
    character_avatar: String,
  ) -> T): Query<T> = Query(1510156242, arrayOf("chats", "characters"), driver, "ZalleVik.sq",
      "selectChats",
      "SELECT c.id, c.character_id, c.title, c.memory, c.created_at, c.updated_at, c.deleted_at,\n       ch.name AS character_name, ch.tagline AS character_tagline, ch.avatar AS character_avatar\nFROM chats c\nJOIN characters ch ON ch.id = c.character_id\nWHERE c.deleted_at = 0 AND ch.deleted_at = 0\nORDER BY c.updated_at DESC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * Builds SelectChats, the row shape that adds the three character columns after the seven chat
   * columns.
   */
  public fun selectChats(): Query<SelectChats> = selectChats { id, character_id, title, memory,
      created_at, updated_at, deleted_at, character_name, character_tagline, character_avatar ->
    SelectChats(
      id,
      character_id,
      title,
      memory,
      created_at,
      updated_at,
      deleted_at,
      character_name,
      character_tagline,
      character_avatar
    )
  }

  /**
   * Returns the live chats of one character, using the filter and order in
   * SelectChatsForCharacterQuery. Only the chat's deleted_at is checked, never the character's.
   */
  public fun <T : Any> selectChatsForCharacter(character_id: String, mapper: (
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = SelectChatsForCharacterQuery(character_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Named character_id_ to avoid shadowing this function's character_id parameter.
   */
  public fun selectChatsForCharacter(character_id: String): Query<Chats> =
      selectChatsForCharacter(character_id) { id, character_id_, title, memory, created_at,
      updated_at, deleted_at ->
    Chats(
      id,
      character_id_,
      title,
      memory,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Fetches a chat by id whatever its deleted_at.
   */
  public fun <T : Any> selectChatById(id: String, mapper: (
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = SelectChatByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectChatById(id: String): Query<Chats> = selectChatById(id) { id_, character_id,
      title, memory, created_at, updated_at, deleted_at ->
    Chats(
      id_,
      character_id,
      title,
      memory,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Returns every chat row, soft-deleted ones included, in no set order.
   */
  public fun <T : Any> selectAllChats(mapper: (
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = Query(-383988765, arrayOf("chats"), driver, "ZalleVik.sq", "selectAllChats",
      "SELECT chats.id, chats.character_id, chats.title, chats.memory, chats.created_at, chats.updated_at, chats.deleted_at FROM chats"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectAllChats(): Query<Chats> = selectAllChats { id, character_id, title, memory,
      created_at, updated_at, deleted_at ->
    Chats(
      id,
      character_id,
      title,
      memory,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Returns the live messages of one chat in the order fixed by SelectMessagesQuery. The eight
   * columns are read by position 0–7, and each goes through !!.
   */
  public fun <T : Any> selectMessages(chat_id: String, mapper: (
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = SelectMessagesQuery(chat_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectMessages(chat_id: String): Query<Messages> = selectMessages(chat_id) { id,
      chat_id_, role, variants, active, created_at, updated_at, deleted_at ->
    Messages(
      id,
      chat_id_,
      role,
      variants,
      active,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Unfiltered and unordered: returns all messages of all chats, soft-deleted ones included.
   */
  public fun <T : Any> selectAllMessages(mapper: (
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = Query(483268740, arrayOf("messages"), driver, "ZalleVik.sq", "selectAllMessages",
      "SELECT messages.id, messages.chat_id, messages.role, messages.variants, messages.active, messages.created_at, messages.updated_at, messages.deleted_at FROM messages"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectAllMessages(): Query<Messages> = selectAllMessages { id, chat_id, role, variants,
      active, created_at, updated_at, deleted_at ->
    Messages(
      id,
      chat_id,
      role,
      variants,
      active,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Matches on id alone, so a soft-deleted message is still returned.
   */
  public fun <T : Any> selectMessageById(id: String, mapper: (
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = SelectMessageByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectMessageById(id: String): Query<Messages> = selectMessageById(id) { id_, chat_id,
      role, variants, active, created_at, updated_at, deleted_at ->
    Messages(
      id_,
      chat_id,
      role,
      variants,
      active,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Yields at most one row: the same row selectMessages would list last for this chat, because the
   * two sort orders are exact reverses. An empty chat, or one whose messages are all soft-deleted,
   * yields no rows.
   */
  public fun <T : Any> selectLastMessageForChat(chat_id: String, mapper: (
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = SelectLastMessageForChatQuery(chat_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectLastMessageForChat(chat_id: String): Query<Messages> =
      selectLastMessageForChat(chat_id) { id, chat_id_, role, variants, active, created_at,
      updated_at, deleted_at ->
    Messages(
      id,
      chat_id_,
      role,
      variants,
      active,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Orders peers by name. The peers columns read here include no deleted_at, so there is no
   * soft-delete filter.
   */
  public fun <T : Any> selectPeers(mapper: (
    id: String,
    url: String,
    name: String,
    last_sync: Long,
  ) -> T): Query<T> = Query(1522076424, arrayOf("peers"), driver, "ZalleVik.sq", "selectPeers",
      "SELECT peers.id, peers.url, peers.name, peers.last_sync FROM peers ORDER BY name") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectPeers(): Query<Peers> = selectPeers { id, url, name, last_sync ->
    Peers(
      id,
      url,
      name,
      last_sync
    )
  }

  public fun <T : Any> selectPeerById(id: String, mapper: (
    id: String,
    url: String,
    name: String,
    last_sync: Long,
  ) -> T): Query<T> = SelectPeerByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Same id_ naming as the other by-id overloads.
   */
  public fun selectPeerById(id: String): Query<Peers> = selectPeerById(id) { id_, url, name,
      last_sync ->
    Peers(
      id_,
      url,
      name,
      last_sync
    )
  }

  /**
   * Yields only the value column as a String. A missing key produces zero rows, while a stored
   * NULL value would throw from !!.
   */
  public fun selectSetting(key: String): Query<String> = SelectSettingQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Writes a complete character row. With INSERT OR REPLACE, when the row conflicts with a
   * uniqueness constraint SQLite removes the old row and inserts this one, so every column is
   * overwritten, created_at and deleted_at included. Passing 0 for deleted_at therefore makes a
   * soft-deleted character visible to selectCharacters again.
   */
  public fun upsertCharacter(
    id: String,
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
    avatar: String,
  ) {
    // The trailing 13 is the number of bound parameters and must match the placeholders.
    // trimMargin strips each line up to its leading bar before the SQL reaches the driver.
    driver.execute(1957198989,
        """
        |INSERT OR REPLACE INTO characters(
        |    id, name, tagline, description, personality, scenario, first_message,
        |    example_dialogue, tags, created_at, updated_at, deleted_at, avatar
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // Bind indexes are 0-based and follow the column list, so adding a column means shifting
          // every later index.
          bindString(0, id)
          bindString(1, name)
          bindString(2, tagline)
          bindString(3, description)
          bindString(4, personality)
          bindString(5, scenario)
          bindString(6, first_message)
          bindString(7, example_dialogue)
          bindString(8, tags)
          bindLong(9, created_at)
          bindLong(10, updated_at)
          bindLong(11, deleted_at)
          bindString(12, avatar)
        }
    // Emitting characters runs again every query registered on that table, including selectChats,
    // which also listens on characters.
    notifyQueries(1957198989) { emit ->
      emit("characters")
    }
  }

  /**
   * Replaces a whole chat row in the same way upsertCharacter does, so created_at and deleted_at
   * take exactly the values passed.
   */
  public fun upsertChat(
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) {
    driver.execute(161448820,
        """
        |INSERT OR REPLACE INTO chats(
        |    id, character_id, title, memory, created_at, updated_at, deleted_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, character_id)
          bindString(2, title)
          bindString(3, memory)
          bindLong(4, created_at)
          bindLong(5, updated_at)
          bindLong(6, deleted_at)
        }
    // Runs every chats listener again, so selectChats and selectChatsForCharacter both refresh.
    notifyQueries(161448820) { emit ->
      emit("chats")
    }
  }

  /**
   * Replaces the whole message row; variants and active are stored exactly as passed.
   */
  public fun upsertMessage(
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) {
    driver.execute(-425670037,
        """
        |INSERT OR REPLACE INTO messages(
        |    id, chat_id, role, variants, active, created_at, updated_at, deleted_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, chat_id)
          bindString(2, role)
          bindString(3, variants)
          bindLong(4, active)
          bindLong(5, created_at)
          bindLong(6, updated_at)
          bindLong(7, deleted_at)
        }
    // selectMessages, selectMessageById and selectLastMessageForChat all listen on messages, so
    // all three refresh.
    notifyQueries(-425670037) { emit ->
      emit("messages")
    }
  }

  public fun upsertPeer(
    id: String,
    url: String,
    name: String,
    last_sync: Long,
  ) {
    // This statement fits on one line, so no trimMargin is needed.
    driver.execute(161833342,
        """INSERT OR REPLACE INTO peers(id, url, name, last_sync) VALUES (?, ?, ?, ?)""", 4) {
          bindString(0, id)
          bindString(1, url)
          bindString(2, name)
          bindLong(3, last_sync)
        }
    notifyQueries(161833342) { emit ->
      emit("peers")
    }
  }

  /**
   * Peers are removed outright rather than marked with deleted_at, so afterwards selectPeerById
   * finds no row. Deleting an absent id changes nothing, yet peers listeners are still notified.
   */
  public fun deletePeer(id: String) {
    driver.execute(-1656606726, """DELETE FROM peers WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1656606726) { emit ->
      emit("peers")
    }
  }

  /**
   * Writing a key that conflicts under INSERT OR REPLACE overwrites its earlier value instead of
   * failing.
   */
  public fun upsertSetting(key: String, value_: String) {
    driver.execute(605345972,
        """INSERT OR REPLACE INTO app_settings(key, value) VALUES (?, ?)""", 2) {
          bindString(0, key)
          bindString(1, value_)
        }
    // Refreshes every SelectSettingQuery, whatever key it is bound to, because listeners are kept
    // per table rather than per key.
    notifyQueries(605345972) { emit ->
      emit("app_settings")
    }
  }

  /**
   * Soft delete: sets deleted_at and updated_at but keeps the row, so selectCharacters and
   * selectChats stop showing it while selectAllCharacters and selectCharacterById still return it.
   * Parameters follow placeholder order, deleted_at first and id last. Only the characters table
   * changes; the character's chats and messages keep deleted_at 0 until deleteChatsForCharacter
   * and deleteMessagesForChat mark them. Running all three in one transaction delays the
   * notifications until commit.
   */
  public fun deleteCharacterById(
    deleted_at: Long,
    updated_at: Long,
    id: String,
  ) {
    // The filtered reads hide a row only when deleted_at is nonzero, so passing 0 here leaves the
    // character visible.
    driver.execute(-462750973,
        """UPDATE characters SET deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-462750973) { emit ->
      emit("characters")
    }
  }

  /**
   * Marks every chat of the character, including chats that were already soft-deleted, so their
   * earlier deleted_at and updated_at values are overwritten with these.
   */
  public fun deleteChatsForCharacter(
    deleted_at: Long,
    updated_at: Long,
    character_id: String,
  ) {
    driver.execute(485962883,
        """UPDATE chats SET deleted_at = ?, updated_at = ? WHERE character_id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, character_id)
        }
    notifyQueries(485962883) { emit ->
      emit("chats")
    }
  }

  /**
   * Marks a single chat only. selectMessages for that chat id keeps returning its messages until
   * deleteMessagesForChat marks them too.
   */
  public fun deleteChatById(
    deleted_at: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(570534370, """UPDATE chats SET deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(570534370) { emit ->
      emit("chats")
    }
  }

  /**
   * Like deleteChatsForCharacter, this also re-stamps messages that were already soft-deleted.
   */
  public fun deleteMessagesForChat(
    deleted_at: Long,
    updated_at: Long,
    chat_id: String,
  ) {
    driver.execute(599753533,
        """UPDATE messages SET deleted_at = ?, updated_at = ? WHERE chat_id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, chat_id)
        }
    notifyQueries(599753533) { emit ->
      emit("messages")
    }
  }

  /**
   * Marks one message. It then drops out of selectMessages, and selectLastMessageForChat falls
   * back to the previous live message.
   */
  public fun deleteMessageById(
    deleted_at: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1556047135,
        """UPDATE messages SET deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1556047135) { emit ->
      emit("messages")
    }
  }

  /**
   * Changes the editable fields in place and leaves id, created_at and deleted_at as they were,
   * unlike upsertCharacter, which rewrites the whole row. Updating a soft-deleted id succeeds but
   * keeps it deleted. An unknown id updates no row, yet characters listeners are still notified.
   */
  public fun updateCharacterFields(
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    avatar: String,
    updated_at: Long,
    id: String,
  ) {
    // Bind indexes 0–10 follow the SET order and then the WHERE clause, which is why id is the
    // function's last parameter.
    driver.execute(-971439412,
        """
        |UPDATE characters SET name = ?, tagline = ?, description = ?, personality = ?, scenario = ?,
        |    first_message = ?, example_dialogue = ?, tags = ?, avatar = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 11) {
          bindString(0, name)
          bindString(1, tagline)
          bindString(2, description)
          bindString(3, personality)
          bindString(4, scenario)
          bindString(5, first_message)
          bindString(6, example_dialogue)
          bindString(7, tags)
          bindString(8, avatar)
          bindLong(9, updated_at)
          bindString(10, id)
        }
    notifyQueries(-971439412) { emit ->
      emit("characters")
    }
  }

  /**
   * Changes only title, memory and updated_at; created_at and deleted_at are left untouched.
   */
  public fun updateChatTitleMemory(
    title: String,
    memory: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(852252299,
        """UPDATE chats SET title = ?, memory = ?, updated_at = ? WHERE id = ?""", 4) {
          bindString(0, title)
          bindString(1, memory)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(852252299) { emit ->
      emit("chats")
    }
  }

  /**
   * Rewrites only variants, active and updated_at. The message keeps its chat, role and
   * created_at, and so keeps its place in the selectMessages order.
   */
  public fun updateMessageVariants(
    variants: String,
    active: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1119161663,
        """UPDATE messages SET variants = ?, active = ?, updated_at = ? WHERE id = ?""", 4) {
          bindString(0, variants)
          bindLong(1, active)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(1119161663) { emit ->
      emit("messages")
    }
  }

  /**
   * Only bumps updated_at. Because selectChats and selectChatsForCharacter sort by updated_at
   * DESC, a later value moves the chat to the top; for example, with chats stamped 100 and 200,
   * touching the first with 300 lists it first.
   */
  public fun touchChat(updated_at: Long, id: String) {
    driver.execute(-1132552374, """UPDATE chats SET updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-1132552374) { emit ->
      emit("chats")
    }
  }

  /**
   * Holds the bound id so that execute can bind it on every run. Listeners are registered on
   * characters only, so writes to other tables never run it again.
   */
  private inner class SelectCharacterByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Called when an observer subscribes. The driver keys listeners by table name, and that name
     * must equal the string writes emit in notifyQueries, or this query would never refresh.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("characters", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("characters", listener = listener)
    }

    /**
     * Binds id at index 0 on every execution, then the driver passes the resulting cursor to
     * mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(903051090,
        """SELECT characters.id, characters.name, characters.tagline, characters.description, characters.personality, characters.scenario, characters.first_message, characters.example_dialogue, characters.tags, characters.created_at, characters.updated_at, characters.deleted_at, characters.avatar FROM characters WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Gives the file and query label, which identifies the query when it is printed.
     */
    override fun toString(): String = "ZalleVik.sq:selectCharacterById"
  }

  /**
   * Same pattern as SelectCharacterByIdQuery, but registered on chats, so character writes do not
   * refresh it.
   */
  private inner class SelectChatByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chats", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chats", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-719161293,
        """SELECT chats.id, chats.character_id, chats.title, chats.memory, chats.created_at, chats.updated_at, chats.deleted_at FROM chats WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ZalleVik.sq:selectChatById"
  }

  /**
   * Filters to the character's live chats, most recently updated first. The relative order of
   * chats with equal updated_at is not fixed.
   */
  private inner class SelectChatsForCharacterQuery<out T : Any>(
    public val character_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chats", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chats", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1377497426,
        """
        |SELECT chats.id, chats.character_id, chats.title, chats.memory, chats.created_at, chats.updated_at, chats.deleted_at FROM chats
        |WHERE character_id = ? AND deleted_at = 0
        |ORDER BY updated_at DESC
        """.trimMargin(), mapper, 1) {
      bindString(0, character_id)
    }

    override fun toString(): String = "ZalleVik.sq:selectChatsForCharacter"
  }

  /**
   * Sorts by created_at and then by id, so messages stamped with the same time still come out in a
   * stable order; for example, ids b and a both at 500 are listed as a, b.
   */
  private inner class SelectMessagesQuery<out T : Any>(
    public val chat_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1676837429,
        """
        |SELECT messages.id, messages.chat_id, messages.role, messages.variants, messages.active, messages.created_at, messages.updated_at, messages.deleted_at FROM messages
        |WHERE chat_id = ? AND deleted_at = 0
        |ORDER BY created_at ASC, id ASC
        """.trimMargin(), mapper, 1) {
      bindString(0, chat_id)
    }

    override fun toString(): String = "ZalleVik.sq:selectMessages"
  }

  /**
   * Looks up one message by id only; the listener on messages refreshes it after any message
   * write.
   */
  private inner class SelectMessageByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-102113552,
        """SELECT messages.id, messages.chat_id, messages.role, messages.variants, messages.active, messages.created_at, messages.updated_at, messages.deleted_at FROM messages WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ZalleVik.sq:selectMessageById"
  }

  /**
   * Uses the same filter as SelectMessagesQuery with both sort keys reversed and LIMIT 1, so a tie
   * at the latest created_at resolves to the largest id.
   */
  private inner class SelectLastMessageForChatQuery<out T : Any>(
    public val chat_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1032334233,
        """
        |SELECT messages.id, messages.chat_id, messages.role, messages.variants, messages.active, messages.created_at, messages.updated_at, messages.deleted_at FROM messages
        |WHERE chat_id = ? AND deleted_at = 0
        |ORDER BY created_at DESC, id DESC
        |LIMIT 1
        """.trimMargin(), mapper, 1) {
      bindString(0, chat_id)
    }

    override fun toString(): String = "ZalleVik.sq:selectLastMessageForChat"
  }

  /**
   * Registered on peers, so upsertPeer and deletePeer both refresh it; after deletePeer it yields
   * no row.
   */
  private inner class SelectPeerByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("peers", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("peers", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2087304899,
        """SELECT peers.id, peers.url, peers.name, peers.last_sync FROM peers WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ZalleVik.sq:selectPeerById"
  }

  /**
   * Listens on app_settings so that upsertSetting runs it again; the key is bound at index 0 on
   * each execution.
   */
  private inner class SelectSettingQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("app_settings", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("app_settings", listener = listener)
    }

    /**
     * Selects only value, which is why the mapper in selectSetting reads column 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(808012871,
        """SELECT value FROM app_settings WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "ZalleVik.sq:selectSetting"
  }
}
