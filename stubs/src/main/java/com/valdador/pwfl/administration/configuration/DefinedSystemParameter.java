/* Stand-in for the workflow platform (see README): the system parameters the project reads, with their defaults. */
package com.valdador.pwfl.administration.configuration;

public enum DefinedSystemParameter {
    AUTHORIZE_USER_FOR_FILE("AuthorizeUserForFile", "true"),
    EXACT_SEARCH("ExactSearch", "false"),
    /** How Word documents become PDF: "Office" (MS Word through documents4j) or "Standard" (docx4j and XSL-FO). */
    PDF_CONVERTER("PdfConverter", "Standard"),
    NEW_ACTIVITY_TIME_MINUTES("NewActivityTimeMinutes", "60"),
    HOLIDAY_FUNCTIONS_ADDITIONAL_FREEDAYS("HolidayFunctionsAdditionalFreedays", ""),
    HOLIDAY_FUNCTIONS_WORKDAYS("HolidayFunctionsWorkdays", ""),
    EASTER_BASED_HOLIDAYS("EasterBasedHolidays", "true"),
    SUPPORTED_LANGUAGES("SupportedLanguages", "pl;en"),
    HTTP_LINK("HttpLink", "http://localhost:8080"),
    NBP_API_URL("NbpApiUrl", "https://api.nbp.pl/api"),
    /** Connect and read timeout of the mail senders (ms). */
    DEFAULTMAILMESSAGEHANDLER_TIMEOUT("DefaultMailMessageHandler.timeout", "20000"),
    /** Whether the mail senders log the SMTP dialogue. */
    DEFAULTMAILMESSAGEHANDLER_DEBUG("DefaultMailMessageHandler.debug", "false");

    private final String key;
    private final String defaultValue;

    DefinedSystemParameter(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
