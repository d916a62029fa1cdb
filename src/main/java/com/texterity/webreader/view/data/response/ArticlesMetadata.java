/*
 * Reply record holding a list of ArticleData whose list can also be replaced. As a WSBase it can
 * serve as the reply class of a JSONServiceHandler.
 */
package com.texterity.webreader.view.data.response;

import com.texterity.cms.data.ArticleData;

import java.util.LinkedList;

public class ArticlesMetadata extends WSBase
{
    private LinkedList<ArticleData> articles;

    public LinkedList<ArticleData> getArticles()
    {
        return articles;
    }

    public void setArticles(LinkedList<ArticleData> articles)
    {
        this.articles = articles;
    }
}
