package com.alsatro.simple.cache;

import com.alsatro.simple.Author;

/**
 * One row of the ArticleAuthor table (article id, name, bio, image URL).
 */
public class AuthorV2 extends Author {
}
