package yeti.parser;

import java.util.ArrayList;

/**
 * Scanner that scans for a predetermined list of character sequences that produce a symbol. For example,
 * you could register "=" to produce ASSIGN, and "==" to produce EQUALS, and the sequence scanner could
 * differentiate between the two symbols.
 */
public class SequenceScanner implements IScannable
{
    /**
     * Root of a character trie. It holds no character itself; its children are the first
     * characters of every registered sequence.
     */
    private Node root;

    /**
     * Default Constructor
     */
    public SequenceScanner()
    {
        root=new Node(0);
    }

    /**
     * Call this to register a sequence of characters that represent a symbol. For example, to recognize a '=='
     * as an EQUALS and a '=' as an ASSIGN, call:
     * <code>
     * sequenceScanner.registerSequence("==",YetiSymbol.EQUALS);
     * sequenceScanner.registerSequence("=",YetiSymbol.ASSIGN);
     * </code>
     * This method must be called before attempting to scan character sequences.
     *
     * @param sequence a character sequence that represents the provided symbol
     * @param symbol the symbol to be returned if the sequence is encountered
     */
    void registerSequence(String sequence,Symbol symbol)
    {
        if(sequence==null || sequence.length()==0)
            throw new RuntimeException("Cannot add null or zero-length sequence to SequenceScanner");

        // Sequences share prefix nodes, so "=", "==" and "=~" all hang off one "=" node, and
        // registration order does not matter.
        Node node=root;
        for(int t=0;t<sequence.length();t++)
        {
            int ch=sequence.charAt(t);

            Node next=node.getChild(ch);
            if(next==null)
            {
                next=new Node(ch);
                node.addChild(next);
            }
            node=next;
        }
        // Registering the same sequence twice keeps the later symbol.
        node.sym=symbol;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Symbol scan(CharacterScanner characterScanner,SymbolScanner symbolScanner) throws ParserException
    {
        // walk down the node tree, matching the longest registered sequence
        Node node=root.getChild(characterScanner.ch);
        // Returns without consuming anything when the first character starts no sequence.
        if(node==null)
            return YetiSymbol.NOT_RECOGNIZED;

        while(true)
        {
            // Each matched character is consumed before the next one is inspected. On
            // NOT_RECOGNIZED the caller rewinds to the symbol start.
            characterScanner.scan();
            if(node.children==null)
                return node.sym==null?YetiSymbol.NOT_RECOGNIZED:node.sym;

            // Only the node where matching stops decides the result; there is no fallback to a
            // shorter match. With "?{" registered and no "?", a lone "?" is NOT_RECOGNIZED.
            Node next=node.getChild(characterScanner.ch);
            if(next==null)
                return node.sym==null?YetiSymbol.NOT_RECOGNIZED:node.sym;
            node=next;
         
        }

    }

    private static class Node
    {
        ArrayList<Node> children;
        Symbol sym;
        int ch;

        Node(int ch)
        {
            this.ch=ch;
        }

        void addChild(Node newNode)
        {
            if(children==null)
                children=new ArrayList<Node>();
            boolean added=false;
            for(int t=0;t<children.size();t++)
            {
                Node node=children.get(t);
                if(node.ch==newNode.ch)
                    throw new RuntimeException("Sequence conflict");
            }
            if(!added)
                children.add(newNode);
        }

        Node getChild(int ch)
        {
            if(children==null)
                return null;
            for(int t=0;t<children.size();t++)
            {
                Node node=children.get(t);
                if(node.ch==ch)
                    return node;
            }
            return null;
        }
    }
}
