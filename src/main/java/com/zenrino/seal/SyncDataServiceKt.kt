package com.zenrino.seal
