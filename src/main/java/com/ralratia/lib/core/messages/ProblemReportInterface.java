package com.ralratia.lib.core.messages;

import java.util.Date;
import java.util.Map;

/**
 * Uniform interface for problem reporting and custom event logging.
 */
public interface ProblemReportInterface {

    /**
     * Kinds of problem report.
     */
    enum ReportType {
        RalraTiaLogs,
        ServiceFeedback
    }

    /**
     * This overload takes no report type. Which type it uses is up to the implementation.
     */
    void sendProblemReport(String text, Throwable cause, Date date);

    void sendProblemReport(String text, Throwable cause, Date date, ReportType type);

    void logCustomEvent(String event, Map<String, Object> params);
}
