/*
 * Tests the registry built by startRegistry with the greet schema, covering id lookup, eager and
 * lazy schema builds, document caching and introspection blocking. The builds counter records both
 * schema builds and provider or parse calls, so each assertion on it checks how often that work
 * ran.
 */
package bellafen.service.runtime

import bellafen.service.runtime.BellafenSchemaRegistryBuilder.AsyncScopedSchema
import graphql.ExecutionInput.newExecutionInput
import graphql.execution.preparsed.PreparsedDocumentEntry
import graphql.execution.preparsed.PreparsedDocumentProvider
import graphql.parser.Parser
import kotlin.test.*

class BellafenSchemaRegistryTest {
    // Incremented by counted and by the test-local parse and provider lambdas.
    private var builds = 0
    private val counted = { builds++; greetSchema() }

    private fun async(schema: AsyncScopedSchema) = startRegistry(mapOf(), mapOf("a" to schema))

    private fun assertGreets(registry: BellafenSchemaRegistry) =
        assertEquals(mapOf("greet" to "Hi, Ada!"), registry.getEngine("a")!!.execute("{ greet(name: \"Ada\") }").getData())

    @Test
    fun servesFirstRegistrationByIdAndSharesEnginesOfEqualSchemas() {
        val schema = greetSchema()
        // Id a is in both maps; the test expects the plain schema to win and counted never to run.
        val registry = startRegistry(mapOf("a" to schema), mapOf("a" to AsyncScopedSchema(counted), "b" to AsyncScopedSchema({ schema })))
        assertGreets(registry)
        assertSame(schema, registry.getSchema("a"))
        assertEquals(0, builds)
        assertSame(registry.getEngine("a"), registry.getEngine("b"))
        assertNull(registry.getEngine("c"))
        assertNull(registry.getSchema("c"))
    }

    @Test
    fun buildsEagerSchemaAtRegistration() {
        val provider = PreparsedDocumentProvider { input, parse -> builds += 10; CachingPreparsedDocumentProvider().getDocumentAsync(input, parse) }
        assertGreets(async(AsyncScopedSchema(counted, { provider })))
        // 11 is one schema build plus 10 from the one document provider call made by the single
        // query.
        assertEquals(11, builds)
        assertFails { async(AsyncScopedSchema({ error("broken") })) }
    }

    @Test
    fun buildsLazySchemaOnFirstUseOnce() {
        val registry = async(AsyncScopedSchema(counted, lazy = true))
        assertEquals(0, builds)
        assertGreets(registry)
        assertNotNull(registry.getSchema("a"))
        assertEquals(1, builds)
        // A lazy block runs only at getEngine, so the failure shows there rather than at
        // registration.
        assertFails { async(AsyncScopedSchema({ error("broken") }, lazy = true)).getEngine("a") }
    }

    @Test
    fun cachesParsedDocumentPerQueryText() {
        val provider = CachingPreparsedDocumentProvider()
        val get = { query: String ->
            provider.getDocumentAsync(newExecutionInput(query).build()) { builds++; PreparsedDocumentEntry(Parser.parse(it.query)) }.join()
        }
        assertSame(get("{ a }"), get("{ a }"))
        get("{ b }")
        // Three calls over two distinct query texts, so the parse ran only twice.
        assertEquals(2, builds)
    }

    @Test
    fun restrictsIntrospection() {
        val engine = async(AsyncScopedSchema(::greetSchema)).getEngine("a")!!
        // The introspection field sits inside a fragment, which checks that the recursive walk
        // finds it.
        val query = "{ ...F } fragment F on Query { __schema { queryType { name } } }"
        assertEquals("Introspection is not allowed", engine.execute(query).errors.single().message)
        // Unparseable input keeps its syntax error instead of the introspection message.
        assertEquals("InvalidSyntax", engine.execute("{ __schema {").errors.single().errorType.toString())
        val allowed = mapOf(IntrospectionRestrictingPreparsedDocumentProvider.ALLOW_INTROSPECTION to true)
        assertEquals(listOf(), engine.execute(newExecutionInput(query).graphQLContext(allowed)).errors)
        // __typename is not blocked as introspection.
        assertEquals(mapOf("__typename" to "Query"), engine.execute("{ __typename }").getData())
    }
}
