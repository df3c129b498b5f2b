/*
 * Builds and caches one GraphQL engine per schema id, from schemas supplied up front or computed
 * on demand. registerSchema feeds both schema maps into registerSchemaInternal, which stores a
 * Lazy per id that, once read, reuses or builds an engine keyed by the resolved schema. Every
 * engine gets the same strategies and instrumentation, and its document provider is wrapped in an
 * introspection-restricting provider. Lookups return null for unknown ids and build deferred
 * engines on first access.
 */
package bellafen.service.runtime

import graphql.GraphQL
import graphql.execution.ExecutionStrategy
import graphql.execution.instrumentation.Instrumentation
import graphql.execution.preparsed.PreparsedDocumentProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import bellafen.engine.api.BellafenSchema

class BellafenSchemaRegistry(
    private val scopedSchemas: ConcurrentHashMap<String, BellafenSchema> = ConcurrentHashMap(),
    private val asyncScopedSchemas: ConcurrentHashMap<String, BellafenSchemaRegistryBuilder.AsyncScopedSchema> = ConcurrentHashMap(),
    private val schemaDocumentProvider: ConcurrentHashMap<BellafenSchema, PreparsedDocumentProvider> = ConcurrentHashMap(),
    val fullSchema: BellafenSchema
) {
    /**
     * Reading a Lazy runs its block once, since Kotlin's default lazy is synchronized, so
     * concurrent first lookups build a single engine.
     */
    private val enginesById: ConcurrentMap<String, Lazy<GraphQLEngine?>> = ConcurrentHashMap()
    /**
     * Keyed by the resolved schema, so several ids that yield an equal schema share one engine.
     */
    internal val enginesBySchema: ConcurrentMap<BellafenSchema, GraphQLEngine> = ConcurrentHashMap()

    internal fun registerSchema(
        instrumentation: Instrumentation,
        queryExecutionStrategy: ExecutionStrategy,
        mutationExecutionStrategy: ExecutionStrategy,
        subscriptionExecutionStrategy: ExecutionStrategy
    ) {
        // These use a provider from schemaDocumentProvider; a schema without an entry makes the !!
        // throw during registration, because lazy defaults to false here.
        scopedSchemas.forEach { (id, schema) ->
            registerSchemaInternal(
                id,
                { schema },
                instrumentation,
                { _ -> schemaDocumentProvider[schema]!! },
                queryExecutionStrategy,
                mutationExecutionStrategy,
                subscriptionExecutionStrategy
            )
        }

        // Without a factory a fresh CachingPreparsedDocumentProvider is used, and schema.lazy
        // decides whether the schema is computed now or at first lookup.
        asyncScopedSchemas.forEach { (id, schema) ->
            registerSchemaInternal(
                id,
                schema.schemaComputeBlock,
                instrumentation,
                schema.documentProviderFactory ?: { CachingPreparsedDocumentProvider() },
                queryExecutionStrategy,
                mutationExecutionStrategy,
                subscriptionExecutionStrategy,
                schema.lazy
            )
        }
    }

    private fun registerSchemaInternal(
        schemaId: String,
        schemaComputeBlock: () -> BellafenSchema,
        instrumentation: Instrumentation,
        documentProviderFactory: (BellafenSchema) -> PreparsedDocumentProvider,
        queryExecutionStrategy: ExecutionStrategy,
        mutationExecutionStrategy: ExecutionStrategy,
        subscriptionExecutionStrategy: ExecutionStrategy,
        lazy: Boolean = false
    ) {
        // computeIfAbsent keeps the first Lazy for an id, so a later registration under the same
        // id is ignored, though a non-lazy call still forces the existing value.
        val schemaEngine = enginesById.computeIfAbsent(schemaId) {
            lazy {
                val schema: BellafenSchema = schemaComputeBlock.invoke()
                enginesBySchema.computeIfAbsent(schema) {
                    val ql = GraphQL.newGraphQL(schema.schema)
                        .preparsedDocumentProvider(
                            IntrospectionRestrictingPreparsedDocumentProvider(documentProviderFactory.invoke(schema))
                        )
                        .queryExecutionStrategy(queryExecutionStrategy)
                        .mutationExecutionStrategy(mutationExecutionStrategy)
                        .subscriptionExecutionStrategy(subscriptionExecutionStrategy)
                        .instrumentation(instrumentation)
                        .build()
                    GraphQLEngine(schema, ql)
                }
            }
        }

        if (!lazy) {
            // Force evaluation of the lazy value
            schemaEngine.value
        }
    }

    fun getSchema(schemaId: String): BellafenSchema? = enginesById[schemaId]?.value?.schema

    fun getEngine(schemaId: String): GraphQL? = enginesById[schemaId]?.value?.graphQL

    internal data class GraphQLEngine(val schema: BellafenSchema, val graphQL: GraphQL)
}
