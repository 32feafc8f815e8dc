package com.brileren.internal

import com.android.volley.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * The publisher's list of words that names and chat may not hold. Single words sit in a trie and
 * are matched as whole words; entries of several words are phrases, matched with any spacing.
 * Matching ignores case. The list comes from the server and is kept in cacheDir, so it is there
 * before the server answers on the next start. Readers hold lock's read lock.
 */
object BadWordFilter {

    class Node {
        val children = HashMap<Char, Node>()
        var isWord = false
    }

    class Trie {
        val root = Node()

        fun insert(word: String) {
            var node = root
            for (c in word) node = node.children.getOrPut(c) { Node() }
            node.isWord = true
        }

        fun contains(word: String): Boolean {
            var node = root
            for (c in word) node = node.children[c] ?: return false
            return node.isWord
        }
    }

    private const val CACHE_FILE = "bad_words.json"

    var cacheDir: File? = null

    val lock = ReentrantReadWriteLock()

    var trie = Trie()
        private set

    val phrases = ArrayList<String>()

    private var phrasePatterns: List<Regex> = emptyList()

    /**
     * Loads the cached list, then asks the server for the current one and caches it. The
     * callback runs once the server answered, whatever the answer.
     */
    fun loadBadWords(callback: () -> Unit) {
        try {
            loadFromCache()
        } catch (e: IOException) {
        }
        SplayApi.requestBadWords(Response.Listener<JSONObject> { response ->
            try {
                val words = response.getJSONArray("data")
                setWords(words)
                val dir = cacheDir
                if (dir != null) File(dir, CACHE_FILE).writeText(words.toString())
            } catch (e: Exception) {
            }
            callback()
        }, Response.ErrorListener { callback() })
    }

    @Throws(IOException::class)
    private fun loadFromCache() {
        val file = File(cacheDir ?: return, CACHE_FILE)
        if (!file.exists()) return
        try {
            setWords(JSONArray(file.readText()))
        } catch (e: org.json.JSONException) {
            throw IOException(e)
        }
    }

    /** Replaces the list with the entries of words. */
    internal fun setWords(words: JSONArray) {
        val newTrie = Trie()
        val newPhrases = ArrayList<String>()
        for (i in 0 until words.length()) {
            val entry = normalize(words.optString(i))
            if (entry.isEmpty()) continue
            if (entry.contains(' ')) newPhrases.add(entry) else newTrie.insert(entry)
        }
        val patterns = newPhrases.map { phrase ->
            val body = phrase.split(' ').joinToString("\\s+") { Regex.escape(it) }
            Regex("(?<![\\p{L}\\p{N}])$body(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE)
        }
        lock.write {
            trie = newTrie
            phrases.clear()
            phrases.addAll(newPhrases)
            phrasePatterns = patterns
        }
    }

    private fun normalize(text: String): String =
        text.trim().lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

    /** Each whole word of text found in the list becomes as many '*'. */
    fun maskBadWords(text: String): String = lock.read {
        val out = StringBuilder(text)
        forEachWord(text) { start, end ->
            if (trie.contains(text.substring(start, end).lowercase(Locale.ROOT))) {
                for (i in start until end) out.setCharAt(i, '*')
            }
        }
        out.toString()
    }

    /** Each phrase of the list found in text has its letters replaced by '*'. */
    fun maskTokens(text: String): String = lock.read {
        var result = text
        for (pattern in phrasePatterns) {
            result = pattern.replace(result) { match -> match.value.map { if (it.isWhitespace()) it else '*' }.joinToString("") }
        }
        result
    }

    /** Whether text holds a listed word or phrase. Reads the cached list if none is loaded yet. */
    @Throws(IOException::class)
    fun containsBadWord(text: String): Boolean {
        val empty = lock.read { trie.root.children.isEmpty() && phrases.isEmpty() }
        if (empty) loadFromCache()
        return lock.read {
            var found = false
            forEachWord(text) { start, end ->
                if (trie.contains(text.substring(start, end).lowercase(Locale.ROOT))) found = true
            }
            found || phrasePatterns.any { it.containsMatchIn(text) }
        }
    }

    /** Calls block with the bounds of each run of letters and digits in text. */
    private inline fun forEachWord(text: String, block: (Int, Int) -> Unit) {
        var i = 0
        while (i < text.length) {
            if (!text[i].isLetterOrDigit()) {
                i++
                continue
            }
            val start = i
            while (i < text.length && text[i].isLetterOrDigit()) i++
            block(start, i)
        }
    }
}
