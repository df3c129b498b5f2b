/*
 * Builds a one-field greet schema and starts a registry over eager and block-computed schemas,
 * registering it with graphql-java's default instrumentation and execution strategies. main reads
 * stdin lines of the form "id query", runs each query on the engine for that id, and prints the
 * result map or an unknown-id message.
 */
package bellafen.service.runtime

import bellafen.engine.api.BellafenSchema
import bellafen.service.runtime.BellafenSchemaRegistryBuilder.AsyncScopedSchema
import graphql.execution.*
import graphql.execution.instrumentation.SimplePerformantInstrumentation
import graphql.schema.idl.*
import java.util.concurrent.ConcurrentHashMap

internal fun greetSchema() = BellafenSchema(
    SchemaGenerator().makeExecutableSchema(
        SchemaParser().parse("type Query { greet(name: String): String }"),
        RuntimeWiring.newRuntimeWiring().type("Query") { it.dataFetcher("greet") { env -> "Hi, ${env.getArgument<String>("name")}!" } }.build()
    )
)

/**
 * Each eager schema gets its own caching provider, keyed by the schema; equal schemas collapse to
 * a single map key.
 */
internal fun startRegistry(
    scopedSchemas: Map<String, BellafenSchema>,
    asyncScopedSchemas: Map<String, AsyncScopedSchema>
) = BellafenSchemaRegistry(
    ConcurrentHashMap(scopedSchemas),
    ConcurrentHashMap(asyncScopedSchemas),
    ConcurrentHashMap(scopedSchemas.values.associateWith { CachingPreparsedDocumentProvider() }),
    greetSchema()
).apply {
    registerSchema(
        SimplePerformantInstrumentation.INSTANCE,
        AsyncExecutionStrategy(),
        AsyncSerialExecutionStrategy(),
        SubscriptionExecutionStrategy()
    )
}

fun main() {
    val registry = startRegistry(mapOf("scoped" to greetSchema()), mapOf("lazy" to AsyncScopedSchema(::greetSchema, lazy = true)))
    generateSequence(::readLine).forEach { line ->
        val id = line.substringBefore(' ')
        // For "lazy { greet(name: \"Ada\") }" the id is lazy and the rest is the query; a line
        // with no space uses the whole line as both id and query.
        println(registry.getEngine(id)?.execute(line.substringAfter(' '))?.toSpecification() ?: "unknown schema id: $id")
    }
}
