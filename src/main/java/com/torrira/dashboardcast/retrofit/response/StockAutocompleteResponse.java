/*
 * Jackson models for the stock symbol look-up answer: a ResultSet holding a Result list, each
 * entry with a symbol and a name. Unknown fields are ignored at every level, so extra keys do not
 * fail parsing.
 */
package com.torrira.dashboardcast.retrofit.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Answer of the stock symbol look-up: {"ResultSet":{"Query":..,"Result":[{"symbol":..,"name":..}]}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StockAutocompleteResponse {

    /**
     * JSON keys such as ResultSet and Result differ in case from the field names, so each one is
     * mapped with JsonProperty.
     */
    @JsonProperty("ResultSet")
    private ResultSet resultSet;

    public ResultSet getResultSet() {
        return resultSet;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResultSet {
        @JsonProperty("Result")
        private List<Result> result;

        public List<Result> getResult() {
            return result;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {
        @JsonProperty("symbol")
        private String symbol;
        @JsonProperty("name")
        private String name;

        public String getSymbol() {
            return symbol;
        }

        public String getName() {
            return name;
        }
    }
}
