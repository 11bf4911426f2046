/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse.io;

import com.jclark.xml.parse.EntityManager;
import com.jclark.xml.parse.EntityManagerImpl;
import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.SAXEventBridge;

import java.io.IOException;

/**
 * The parser, over the JDK's SAX parser (see {@link SAXEventBridge}).
 */
public class ParserImpl
    implements Parser
{
    private Application application = new ApplicationImpl();
    private EntityManager entityManager = new EntityManagerImpl();

    public void setApplication(Application application)
    {
        this.application = application;
    }

    /**
     * Sets the entity manager opening the external entities; by default an
     * {@link EntityManagerImpl}.
     */
    public void setEntityManager(EntityManager entityManager)
    {
        this.entityManager = entityManager;
    }

    public void parseDocument(OpenEntity entity)
        throws IOException
    {
        SAXEventBridge.parse(entity, application, entityManager);
    }
}
