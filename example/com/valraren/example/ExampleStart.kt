package com.valraren.example

import com.valraren.gamesdk.testing.StandInTest
import org.junit.Test

/**
 * The start: runs the example game under Robolectric against the stand-in server (started by
 * StandInTest, with the manifest's server_base_url pointing at it) and prints what the SDK's screen
 * shows and the broadcasts the game received. Not part of the normal test run; start it with
 * `mvn test -Dtest=ExampleStart`.
 */
class ExampleStart : StandInTest() {

    @Test
    fun run() {
        println("example: stand-in server at ${server.baseUrl}")
        startGame()
        val screen = openScreen()
        println("example: screen ${screen.javaClass.simpleName}, fragment on top ${topFragment()?.javaClass?.simpleName}")
        screenTexts().forEach { println("example:   $it") }
        println("example: broadcasts received by the game: ${game.received}")
    }
}
