package com.rallaria.fitness.plugins.ufile

import java.util.concurrent.ExecutorService

/**
 * The executor that the UFile client runs its asynchronous requests on.
 */
class UFileExecutorService(executor: ExecutorService) : ExecutorService by executor
