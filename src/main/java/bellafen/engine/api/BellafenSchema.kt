/*
 * Wraps a graphql-java GraphQLSchema in a data class, so equality follows the schema.
 */
package bellafen.engine.api

import graphql.schema.GraphQLSchema

data class BellafenSchema(val schema: GraphQLSchema)
