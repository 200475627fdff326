package com.pelnenix.bearing.analytics.facts

import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

/** An action taken in the event directory. */
class CCDirectoryActionFact(item: CCDirectoryActionItem) :
        CoreAnalyticsFact("cc_directory_action", factProperties = mapOf("item".toProp(item)))
