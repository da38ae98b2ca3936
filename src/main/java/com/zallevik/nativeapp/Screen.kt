/*
 * Closed set of destinations, each holding its tab or id; CharacterEditor's id may be null.
 */
package com.zallevik.nativeapp

sealed interface Screen {
    data class Home(val tab: HomeTab) : Screen
    data class Chat(val id: String) : Screen
    data class CharacterDetail(val id: String) : Screen
    data class CharacterEditor(val id: String?) : Screen
}
