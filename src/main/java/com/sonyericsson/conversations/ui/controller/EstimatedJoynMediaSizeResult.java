package com.sonyericsson.conversations.ui.controller;

/**
 * Mutable holder for the two sizes the estimate task fills in; both start at 0.
 */
final class EstimatedJoynMediaSizeResult {
    long originalSize;
    long resizedSize;

    EstimatedJoynMediaSizeResult() {
        super();
    }
}
