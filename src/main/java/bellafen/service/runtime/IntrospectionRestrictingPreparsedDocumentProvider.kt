/*
 * Wraps another document provider and, once its entry is ready, checks whether the parsed document
 * selects __schema or __type. Such documents are swapped for an error-only entry unless the
 * request's GraphQL context sets ALLOW_INTROSPECTION. Entries that already have errors pass
 * through unchanged, so syntax errors keep their own messages, and the delegate's caching still
 * applies because the check runs on every call.
 */
package bellafen.service.runtime

import graphql.ExecutionInput
import graphql.GraphqlErrorBuilder
import graphql.execution.preparsed.PreparsedDocumentEntry
import graphql.execution.preparsed.PreparsedDocumentProvider
import graphql.language.Field
import graphql.language.Node
import java.util.concurrent.CompletableFuture
import java.util.function.Function

class IntrospectionRestrictingPreparsedDocumentProvider(
    private val delegate: PreparsedDocumentProvider
) : PreparsedDocumentProvider {
    override fun getDocumentAsync(
        executionInput: ExecutionInput,
        parseAndValidateFunction: Function<ExecutionInput, PreparsedDocumentEntry>
    ): CompletableFuture<PreparsedDocumentEntry> =
        delegate.getDocumentAsync(executionInput, parseAndValidateFunction).thenApply { entry ->
            if (entry.hasErrors() || executionInput.graphQLContext.getBoolean(ALLOW_INTROSPECTION) || !introspects(entry.document)) entry
            else PreparsedDocumentEntry(GraphqlErrorBuilder.newError().message("Introspection is not allowed").build())
        }

    /**
     * Recurses over every child node, so introspection fields nested in selections or fragment
     * definitions are found; __typename does not match.
     */
    private fun introspects(node: Node<*>): Boolean =
        (node is Field && (node.name == "__schema" || node.name == "__type")) || node.children.any { introspects(it) }

    companion object {
        const val ALLOW_INTROSPECTION = "allowIntrospection"
    }
}
